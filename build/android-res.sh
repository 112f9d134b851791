#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and links the resources with Debian's aapt v1:
# R.java for the app and each library, and the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/aapt-ids $t/generated-sources/r
mkdir -p $t/aar $t/aapt-ids/values $t/generated-sources/r $t/classes $t/test-classes/com/android/tools

unpack() { # aar folder, class output
    for a in "$1"/*.aar; do
        [ -e "$a" ] || continue
        d=$t/aar/$(basename "$a" .aar)
        unzip -q -o "$a" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -e "$j" ]; then unzip -q -o "$j" -d "$2"; fi
        done
    done
}
unpack $t/aars $t/classes
unpack $t/test-aars $t/test-classes

res=() pkgs=()
for d in $t/aar/*/; do
    [ -d "$d/res" ] || continue
    # aapt v1 rejects <id name=".."/> tags and a format on android: attributes in declare-styleable
    find "$d/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -0pi -e \
        's/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g; s/<attr format="[^"]*" name="(android:[^"]+)"/<attr name="$1"/g'
    res+=(-S "$d/res")
    pkgs+=("$(perl -ne 'print $1 if /package="([^"]+)"/' "$d/AndroidManifest.xml")")
done
# every @+id/ declared up front, for forward @id/ references in the libraries' layouts
{
    echo '<resources>'
    grep -rhoE '@\+id/[A-Za-z0-9_.]+' src/main/res $t/aar/*/res 2>/dev/null | sed 's/@+id\///' | sort -u |
        sed 's/.*/<item type="id" name="&"\/>/'
    echo '</resources>'
} > $t/aapt-ids/values/ids.xml

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -S $t/aapt-ids \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# the generated comments only slow javac down
find $t/generated-sources/r -name R.java -print0 | xargs -0 perl -0pi -e 's{/\*.*?\*/}{}gs; s{^\s*//.*\n}{}gm'

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.briderio.olmailreader
EOF
