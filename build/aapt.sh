#!/usr/bin/env bash
# Builds the app's resources with Debian's aapt, as a Gradle build would from the app's res, Capacitor's res and the
# AARs' res (unpacked by unpack-aars.sh): R.java for the app and every library package, and the resource apk (with
# the merged assets) that Robolectric's binary resource mode reads through test_config.properties.
# Usage: aapt.sh <repo root> <android-libs target> <app target>
set -euo pipefail
root=$1 libs=$2/android-res target=$3
capacitor=$root/node_modules/@capacitor/android/capacitor/src/main
gen=$target/generated-sources/r
assets=$target/merged-assets
rm -rf "$gen" "$assets"
mkdir -p "$gen" "$assets" "$target/test-classes/com/android/tools"
cp -r "$capacitor/assets/." "$assets/"
cp -r "$root/src/main/assets/." "$assets/"

args=(-S "$root/src/main/res" -S "$capacitor/res")
for res in "$libs"/*/; do args+=(-S "$res"); done
packages=com.getcapacitor.android:$(sort -u "$libs/packages.txt" | paste -sd:)

aapt package -f -m --auto-add-overlay --no-version-vectors \
	-M "$root/src/main/AndroidManifest.xml" \
	-I /usr/share/android-framework-res/framework-res.apk \
	"${args[@]}" -A "$assets" -J "$gen" -F "$target/resources.ap_" \
	--extra-packages "$packages"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$assets
android_custom_package=com.ixvoro.pass
PROPS
