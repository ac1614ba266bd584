#!/bin/bash
# Build step (called by Maven at generate-sources): unpacks the AARs that Maven copied into
# target/aars-*, puts their classes on the class paths, and links the app's and the libraries'
# resources with aapt: R classes for every package, and the resource APK that Robolectric loads.
set -e
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

packages=()
resdirs=()
for scope in main test; do
  out=$T/classes
  [ $scope = test ] && out=$T/test-classes
  for aar in "$T/aars-$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    # test scope holds the main AARs too: those are on the main class path already
    [ $scope = test ] && [ -f "$T/aars-main/$name.aar" ] && continue
    dir=$T/aar/$name
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    [ $scope = test ] && continue
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt 1 reads no <id name=.../> element: write it as an id item
      grep -rl '<id name=' "$dir/res" 2>/dev/null | xargs -r sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g'
      # nor a format on an android: attribute in a styleable
      sed -i 's#<attr format="[^"]*" name="android:#<attr name="android:#g' "$dir"/res/values/values.xml 2>/dev/null || true
      resdirs+=(-S "$dir/res")
      packages+=("$package")
    elif [ -s "$dir/R.txt" ]; then
      packages+=("$package")
    fi
  done
done

# aapt 1 reads layouts in one pass: declare the ids that library layouts name before defining them
mkdir -p "$T/aar/ids/values"
{ echo '<resources>'
  grep -rhoE '"@id/[A-Za-z0-9_]+"' "$T"/aar/*/res/layout* | sort -u | sed 's#"@id/\(.*\)"#<item type="id" name="\1"/>#'
  echo '</resources>'; } > "$T/aar/ids/values/ids.xml"
resdirs+=(-S "$T/aar/ids")

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$extra" \
  -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.torteren.camera
PROPS
