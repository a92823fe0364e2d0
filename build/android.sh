#!/usr/bin/env bash
# Android half of the Maven build (called by maven-antrun-plugin in generate-sources):
# puts the AARs' classes on the class path, makes R and the resource table with Debian's aapt,
# and tells Robolectric where they are.
set -euo pipefail
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/aar-res" "$target/generated-sources/r"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -qo "$aar" classes.jar -d "$target/aar-res/$name"
    # Robolectric's own AARs are test scoped: their classes go to the tests only, their resources nowhere.
    if [ "$name" = monitor ] || [ "$name" = espresso-idling-resource ]; then
        unzip -qo "$target/aar-res/$name/classes.jar" -d "$target/test-classes"
        continue
    fi
    unzip -qo "$target/aar-res/$name/classes.jar" -d "$target/classes"
    if unzip -l "$aar" 'res/*' >/dev/null 2>&1; then
        rm -rf "$target/aar-res/$name/res"
        unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$target/aar-res/$name"
        # aapt 1 reads neither <id name=.../>, formats on android: attrs, nor forward @id references.
        find "$target/aar-res/$name/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e \
            's/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g; s/<attr format="[^"]*" name="(android:[^"]+)"/<attr name="$1"/g' {} +
        find "$target/aar-res/$name/res" -path '*/layout*' -name '*.xml' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
        res_args+=(-S "$target/aar-res/$name/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$target/aar-res/$name/AndroidManifest.xml" | head -1)")
    fi
done

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -I "$framework" -S src/main/res "${res_args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

here=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_resource_apk=$here/$target/resources.ap_
android_custom_package=im.crisp.client
PROPS
