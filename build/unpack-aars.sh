#!/usr/bin/env bash
# Takes the AARs that maven-dependency-plugin copied to <target>/aars apart:
#   classes.jar         -> <target>/classes (merged; the app module puts them on its class path)
#                          or <target>/test-classes for test-only AARs (androidx.test, work-testing)
#   res                 -> <target>/android-res/<aar>, made readable for Debian's aapt (framework-res is API 29):
#                          the API-31 android:lStar attribute dropped, <id name="x"/> written as <item type="id">,
#                          -v30 and later folders left out
#   manifest package    -> <target>/android-res/packages.txt (the R classes aapt makes for each library that has R.txt)
set -euo pipefail
target=$1
out=$target/android-res
rm -rf "$out"
mkdir -p "$out" "$target/classes" "$target/test-classes"
: > "$out/packages.txt"
for aar in "$target"/aars/*.aar; do
	name=$(basename "$aar" .aar)
	work=$target/aar-work/$name
	rm -rf "$work" && mkdir -p "$work"
	unzip -q -o "$aar" -d "$work"
	case $name in
		monitor-*|work-testing-*) classes=$target/test-classes ;;
		*) classes=$target/classes ;;
	esac
	[ -f "$work/classes.jar" ] && unzip -q -o "$work/classes.jar" -d "$classes"
	if [ -d "$work/res" ] && [ -n "$(ls -A "$work/res")" ]; then
		mkdir -p "$out/$name"
		for dir in "$work"/res/*; do
			case $(basename "$dir") in *-v3[0-9]|*-v3[0-9]-*|*-v[4-9][0-9]*) continue ;; esac
			cp -r "$dir" "$out/$name/"
		done
		find "$out/$name" -name '*.xml' -path '*/values*' -exec sed -i \
			-e '/<attr name="android:lStar"\/>/d' \
			-e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' {} +
	fi
	# A library whose R.txt lists resources (its own or its dependencies') reads them through its own R class.
	if [ -s "$work/R.txt" ] || [ -d "$out/$name" ]; then
		sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -1 >> "$out/packages.txt"
	fi
done
