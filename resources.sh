#!/usr/bin/env bash
# Unpacks the AARs Maven copied to target/aar (classes into target/classes), compiles the app's and
# the libraries' resources with Debian's aapt into R sources and a resource package, and writes the
# class-path file through which Robolectric finds that package and the manifest.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=() packages=()
for aar in "$T"/aar/*.aar; do
    dir=$T/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
    done
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    # Material's R class comes with the sources; nothing reads the rest of it.
    [ "$package" = com.google.android.material ] && continue
    if [ -d "$dir/res" ]; then
        # aapt v1 knows none of these newer forms.
        find "$dir/res" -name '*.xml' -exec perl -0pi -e '
            s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
            s/(<attr) format="[^"]*" (name="android:[^"]*")/$1 $2/g;
            s/(<attr name="android:[^"]*") format="[^"]*"/$1/g;
            s/"\@id\//"\@+id\//g' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$package")
done
aapt package -f -m --auto-add-overlay -I "$FRAMEWORK" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$T/generated-sources/r" \
    -F "$T/resources.ap_"
# Glide's R$string comes with the sources too; its generated twin goes.
perl -0pi -e 's/    public static final class string \{.*?\n    \}\n//s' "$T/generated-sources/r/com/bumptech/glide/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=cn.beldero.conspro
EOF
