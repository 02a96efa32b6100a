#!/usr/bin/env bash
# Runs before the Maven build: Maven puts no AAR on a class path, so this fetches the Android
# libraries (tools/aars.xml), merges their classes into build/libs/android-libs.jar (the main
# pom's system-scope dependency) and links the app's and the libraries' resources with aapt into
# build/gen/r (the R classes) and build/resources.ap_ (the resource package Robolectric reads).
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
out=$top/build
stamp=$(sha1sum tools/aars.xml | cut -c1-40)
if [ "$(cat "$out/libs/stamp" 2>/dev/null)" != "$stamp" ]; then
  rm -rf "$out/libs"
  mkdir -p "$out/libs/dl" "$out/libs/merged"
  mvn -q -B -f tools/aars.xml dependency:copy-dependencies -DoutputDirectory="$out/libs/dl"
  for f in "$out"/libs/dl/*; do
    name=$(basename "$f"); name=${name%.*}
    case "$f" in
      */kotlin-*|*/annotations-13.0.jar) continue ;;
      *.jar) (cd "$out/libs/merged" && unzip -qo "$f" -x 'META-INF/*' 2>/dev/null || true) ;;
      *.aar)
        tmp=$out/libs/aar/$name; mkdir -p "$tmp"; unzip -qo "$f" -d "$tmp"
        [ -f "$tmp/classes.jar" ] && (cd "$out/libs/merged" && unzip -qo "$tmp/classes.jar" -x 'META-INF/*' 2>/dev/null || true)
        # aapt reads ids only in their older <item type="id"> form
        [ -d "$tmp/res" ] && find "$tmp/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=\("[^"]*"\)\s*\/>/<item type="id" name=\1\/>/g' {} + ;;
    esac
  done
  (cd "$out/libs/merged" && jar cf "$out/libs/android-libs.jar.new" . && mv "$out/libs/android-libs.jar.new" "$out/libs/android-libs.jar")
  rm -rf "$out/libs/merged"
  echo "$stamp" > "$out/libs/stamp"
fi
res_args=() packages=()
for tmp in "$out"/libs/aar/*; do
  if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
    res_args+=(-S "$tmp/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1)")
  fi
done
# app.R: one file of the newest edition reads the app's resources under that name
extra=$(IFS=:; echo "app:${packages[*]}")
rm -rf "$out/gen/r.new" && mkdir -p "$out/gen/r.new" "$out/test-config/com/android/tools"
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" --extra-packages "$extra" \
  -J "$out/gen/r.new" -F "$out/resources.ap_"
rm -rf "$out/gen/r" && mv "$out/gen/r.new" "$out/gen/r"
cat > "$out/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=net.bravidex.darksky
PROPS
