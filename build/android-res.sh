#!/usr/bin/env bash
# Runs in Maven's generate-sources phase: unpacks each AAR, puts its classes on the class path,
# makes R with Debian's aapt from the app's res and the AARs' res, and tells Robolectric where
# the resources are.  Argument: framework-res.apk to link against.
set -euo pipefail
cd "$(dirname "$0")/.."
framework="$1"
t=target
mkdir -p $t/aars $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res_args=()
packages=()
for file in $t/aar-files/*.aar; do
  aar=$t/aars/$(basename "$file" .aar)
  [ -d "$aar" ] || unzip -qo "$file" -d "$aar"

  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d $t/classes -x 'META-INF/*' 2>/dev/null || true
  if [ -d "$aar/res" ]; then
    # aapt 1 knows <item type="id">, not aapt2's <id> tag
    find "$aar/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$aar/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I "$framework" -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$extra"
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.oblazo.wizardphotoeditor
PROPS
