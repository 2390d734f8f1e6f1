#!/usr/bin/env bash
# Run by Maven at generate-sources (pom.xml). Pours each AAR's classes.jar and libs/*.jar into
# target/classes (main) or target/test-classes (test), and runs Debian's aapt on src/main/res and
# every main AAR's res/: it writes the library R classes to target/generated-sources/r and the
# compiled resources and manifest to target/resources.ap_, which Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk

pour() {
    local aars=$1 classes=$2 aar tmp jar
    mkdir -p "$classes"
    for aar in "$aars"/*.aar; do
        tmp=$(mktemp -d)
        unzip -q -o "$aar" classes.jar 'libs/*.jar' -d "$tmp" 2>/dev/null || true
        for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
        done
        rm -rf "$tmp"
    done
}
pour "$target/aars/main" "$target/classes"
pour "$target/aars/test" "$target/test-classes"

# Each main AAR's resources; packages that ship an R.txt get an R class.
libres=()
packages=()
rm -rf "$target/aar-res"
for aar in "$target"/aars/main/*.aar; do
    dir="$target/aar-res/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -q -o "$aar" 'res/*' AndroidManifest.xml R.txt -d "$dir" 2>/dev/null || true
    if [ -d "$dir/res" ]; then
        # aapt 1 doesn't know aapt2's <id name="x"/> tag.
        find "$dir/res" -name '*.xml' -path '*/values*' -exec \
            sed -i -E 's|<id name="([^"]+)"[[:space:]]*/>|<item name="\1" type="id"/>|g' {} +
        libres+=(-S "$dir/res")
    fi
    if [ -f "$dir/R.txt" ]; then
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# API 29's framework-res lacks android:lStar (API 31), which androidx.core names.
lstar="$target/lstar"
mkdir -p "$lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$lstar/AndroidManifest.xml"
cat > "$lstar/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$lstar/AndroidManifest.xml" -S "$lstar/res" -F "$target/lstar.apk"

rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]:1}")
# The added lStar makes aapt warn that the entry count is inconsistent: harmless, and filtered.
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I "$framework" -I "$target/lstar.apk" \
    -S src/main/res "${libres[@]}" \
    --custom-package "${packages[0]}" --extra-packages "$extra" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" 2> >(grep -v 'is beyond type entryCount' >&2)
