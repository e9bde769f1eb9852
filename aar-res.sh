#!/usr/bin/env bash
# Run by the Maven build (generate-sources): unpacks each AAR that Maven copied, puts its classes
# onto the class path (target/classes, or target/test-classes for the test AARs), and runs Debian's
# aapt on the app's and the AARs' resources. aapt writes R for the app and for each AAR package, and
# the resource package that Robolectric loads.
set -e
framework_res=$1
unpack() {
  local out=$(realpath "$2")
  for f in "$1"/*.aar; do
    local d=${f%.aar}
    # a test AAR that the app has too is on the class path already
    [ -f "$f" ] && [ ! -f "target/aar/$(basename "$f")" -o "$1" = target/aar ] || continue
    mkdir -p "$d"
    (cd "$d" && jar xf "../$(basename "$f")")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then (j=$(realpath "$j"); cd "$out" && jar xf "$j"); fi
    done
  done
}
unpack target/aar target/classes
unpack target/test-aar target/test-classes

res=() packages=()
for d in target/aar/*/; do
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
IFS=:
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" --extra-packages "${packages[*]}" -A src/main/assets \
  -I "$framework_res" -F target/resources.ap_
