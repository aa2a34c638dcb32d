#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs' classes on the class path, links the resources
# with Debian's aapt2 into target/renderer.apk and the R classes, and tells Robolectric where they are.
set -euo pipefail
shopt -s nullglob
t=$PWD/target
mkdir -p "$t/aar" "$t/res" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

# Unpacks the AAR $1 into $x (target/aar/<name>) and its classes into the folder $2.
unpack() {
    x=$t/aar/$(basename "$1" .aar)
    rm -rf "$x"
    unzip -qo "$1" -d "$x"
    for jar in "$x/classes.jar" "$x"/libs/*.jar; do
        unzip -qo "$jar" -d "$2"
    done
}

links=()
packages=()
for aar in "$t"/aars/*.aar; do
    unpack "$aar" "$t/classes"
    if [ -n "$(ls -A "$x/res" 2>/dev/null)" ]; then
        aapt2 compile --dir "$x/res" -o "$t/res/$(basename "$x").zip"
        links+=(-R "$t/res/$(basename "$x").zip")
    fi
    if [ -s "$x/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
for aar in "$t"/test-aars/*.aar; do
    [ -e "$t/aars/$(basename "$aar")" ] || unpack "$aar" "$t/test-classes"
done

aapt2 compile --dir src/main/res -o "$t/res/main.zip"
(cd "$t/framework" && jar --create --no-manifest --no-compress --file "$t/framework.apk" resources.arsc AndroidManifest.xml)
aapt2 link -o "$t/renderer.apk" -I "$t/framework.apk" --manifest src/main/AndroidManifest.xml \
    "${links[@]}" -R "$t/res/main.zip" --auto-add-overlay \
    --java "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/renderer.apk
android_custom_package=com.elvelin.inventory.renderer
EOF
