#!/usr/bin/env bash
# Runs before the Maven build: Maven puts no AAR on a class path, so this fetches the Android
# libraries (tools/aars.xml), merges their classes into build/libs/android-libs.jar (the main
# pom's system-scope dependency) and links the app's and the libraries' resources with aapt into
# build/gen/r (the R classes) and build/resources.ap_ (the resource package Robolectric reads).
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
out=$top/build
rm -rf "$out/libs" "$out/gen" "$out/test-config"
mkdir -p "$out/libs/dl" "$out/libs/merged" "$out/libs/res" "$out/gen/r" "$out/test-config/com/android/tools"
mvn -q -B -f tools/aars.xml dependency:copy-dependencies -DoutputDirectory="$out/libs/dl"
framework=/usr/share/android-framework-res/framework-res.apk
res_args=() packages=()
for f in "$out"/libs/dl/*; do
  name=$(basename "$f"); name=${name%.*}
  case "$f" in
    */kotlin-*|*/annotations-13.0.jar) continue ;;
    *.jar) (cd "$out/libs/merged" && unzip -qo "$f" -x 'META-INF/*' 2>/dev/null || true) ;;
    *.aar)
      tmp=$out/libs/aar/$name; mkdir -p "$tmp"; unzip -qo "$f" -d "$tmp"
      [ -f "$tmp/classes.jar" ] && (cd "$out/libs/merged" && unzip -qo "$tmp/classes.jar" -x 'META-INF/*' 2>/dev/null || true)
      if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
        # aapt reads ids only in their older <item type="id"> form
        find "$tmp/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=\("[^"]*"\)\s*\/>/<item type="id" name=\1\/>/g' {} +
        res_args+=(-S "$tmp/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1)")
      fi ;;
  esac
done
(cd "$out/libs/merged" && jar cf "$out/libs/android-libs.jar" .)
rm -rf "$out/libs/merged"
# app.R: one file of the newest edition reads the app's resources under that name
extra=$(IFS=:; echo "app:${packages[*]}")
aapt package -f -m --auto-add-overlay -I "$framework" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" --extra-packages "$extra" \
  -J "$out/gen/r" -F "$out/resources.ap_"
cat > "$out/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=net.bravidex.darksky
PROPS
