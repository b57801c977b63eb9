#!/usr/bin/env bash
# Unpacks the AAR libraries and links the app's resources with Debian's aapt.
# Usage: build-android.sh TARGET_DIR (run by Maven in generate-sources).
set -euo pipefail
root="$(cd "$(dirname "$0")" && pwd)"
target="$1"
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

resdirs=()
packages=()
for aar in "$target"/aar-files/*.aar; do
	name="$(basename "$aar" .aar)"
	dir="$target/aar/$name"
	unzip -q -o "$aar" -d "$dir"
	[ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
	for jar in "$dir"/libs/*.jar; do
		[ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
	done
	if [ -d "$dir/res" ]; then
		# aapt reads no aapt2-only <id name="x"/> entries
		find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
		resdirs+=(-S "$dir/res")
	fi
	if [ -s "$dir/R.txt" ]; then
		pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
		[ "$pkg" = androidx.cardview ] || packages+=("$pkg")
	fi
done

extra=""
if [ ${#packages[@]} -gt 0 ]; then
	extra="$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)"
fi

aapt package -f -m --auto-add-overlay \
	-M "$root/src/main/AndroidManifest.xml" \
	-S "$root/src/main/res" "${resdirs[@]}" \
	-I "$framework" \
	-J "$target/generated-sources/r" \
	-F "$target/resources.ap_" \
	${extra:+--extra-packages "$extra"}

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.fenvavel
EOF
