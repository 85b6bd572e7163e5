#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources).
# Maven copies the AARs to target/aars; this script
#  1. unpacks each AAR: its classes.jar (and libs/*.jar) into target/classes, so the Kotlin compile sees them,
#     its res/ (rewritten for Debian's aapt: <id name> -> <item type="id" name>, android:lStar dropped);
#  2. links the app's resources with every library's through aapt, writing R.java for the app and each
#     library package, compiled into target/classes, and target/resources.ap_ for Robolectric;
#  3. writes com/android/tools/test_config.properties, which Robolectric reads in its binary resource mode;
#  4. unpacks the test AARs (androidx.test) into target/test-aar-classes.
# It does nothing when its outputs are newer than the pom, the manifest, src/main/res and src/main/assets.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
STAMP=$T/resources.stamp
if [ -f "$STAMP" ] && [ -z "$(find pom.xml build/resources.sh src/main/AndroidManifest.xml src/main/res src/main/assets -newer "$STAMP" 2>/dev/null | head -1)" ]; then
  exit 0
fi
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
rm -rf $T/aar $T/generated-sources/r $T/r-classes $T/test-aar-classes
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/r-classes $T/test-aar-classes $T/robolectric/com/android/tools

packages=()
res_args=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  mkdir -p "$dir"
  unzip -qq -o "$aar" -d "$dir" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
  [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d $T/classes -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' 'META-INF/versions/*' >/dev/null 2>&1
  for jar in "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d $T/classes -x 'META-INF/*' 'module-info.class' >/dev/null 2>&1
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<id name="([^"]*)">\s*</id>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' \
      -e '/<item name="android:lStar">.*<\/item>/d' {} +
    find "$dir/res" -name '*.xml' -exec sed -i -E 's# android:lStar="[^"]*"##g' {} +
    res_args+=(-S "$dir/res")
  fi
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^video\.pose\.app$' | paste -sd: -)
app_res=()
[ -d src/main/res ] && app_res=(-S src/main/res)
# Debian's framework-res.apk is API 29's: it lacks the foreground service types camera, microphone and
# shortService, so aapt gets a copy without them; Robolectric reads the manifest itself, whole.
mkdir -p $T/aapt
sed -E ':a; s/(foregroundServiceType="[^"]*)\b(camera|microphone|shortService)\|?/\1/; ta; s/(foregroundServiceType="[^"]*)\|"/\1"/g' \
  src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M $T/aapt/AndroidManifest.xml "${app_res[@]}" "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" --extra-packages "$extra" \
  -J $T/generated-sources/r -F $T/resources.ap_

find $T/generated-sources/r -name R.java > $T/r-sources.txt
javac -nowarn -d $T/classes --release 17 @$T/r-sources.txt

cat > $T/robolectric/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=video.pose.app
EOF

for aar in $T/test-aars/*.aar; do
  [ -f "$aar" ] || continue
  unzip -p "$aar" classes.jar > $T/test-aar.jar && unzip -qq -o $T/test-aar.jar -d $T/test-aar-classes -x 'META-INF/*' >/dev/null 2>&1
done
rm -f $T/test-aar.jar
touch "$STAMP"
