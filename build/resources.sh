#!/usr/bin/env bash
# Resource step of the Maven build (generate-sources):
#  - puts the classes of every AAR on the class path (target/classes, test-only ones in target/test-classes),
#  - compiles the app's and the AARs' res/ with aapt2 and links them into target/res/resources.apk,
#    pinning the ids of the two committed R.java files and failing when one comes out different,
#  - generates R.java for the library packages only (target/generated-sources/r),
#  - writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PKG=com.example.bazaklimatapro
command -v aapt2 >/dev/null || { echo "aapt2 missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

mkdir -p $T/classes $T/test-classes $T/res/lib $T/res/aar $T/generated-sources/r

# 1. AAR classes and library resources
packages=()
lib_res=()
unpack_aar() { # aar, classes dir, with-res
    local aar=$1 out=$2 name dir
    name=$(basename "$aar" .aar)
    dir=$T/res/aar/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
    fi
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/MANIFEST.MF' 2>/dev/null
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/MANIFEST.MF' 2>/dev/null
    done
    [ "$3" = res ] || return 0
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        [ -f $T/res/lib/$name.zip ] || aapt2 compile --dir "$dir/res" -o $T/res/lib/$name.zip
        lib_res+=(-R $T/res/lib/$name.zip)
    fi
    if [ -s "$dir/R.txt" ]; then
        local pkg
        pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        case "$pkg" in ''|$APP_PKG|androidx.viewpager) ;; *) packages+=("$pkg") ;; esac
    fi
}
for aar in $T/aars/main/*.aar; do unpack_aar "$aar" $T/classes res; done
for aar in $T/aars/test/*.aar; do
    [ -f "$T/aars/main/$(basename "$aar")" ] || unpack_aar "$aar" $T/test-classes nores
done

# 2. android attrs of API 31 that the API 29 framework-res lacks: lStar (androidx.core),
#    dataExtractionRules (the manifest), under their real ids
if [ ! -f $T/res/lstar.apk ]; then
    mkdir -p $T/res/lstar/res/values
    echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $T/res/lstar/AndroidManifest.xml
    cat > $T/res/lstar/res/values/attrs.xml <<'EOF'
<resources>
    <attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/>
    <attr name="dataExtractionRules" format="reference"/><public type="attr" name="dataExtractionRules" id="0x0101063e"/>
</resources>
EOF
    aapt2 compile --dir $T/res/lstar/res -o $T/res/lstar/res.zip
    aapt2 link -o $T/res/lstar.apk --manifest $T/res/lstar/AndroidManifest.xml $T/res/lstar/res.zip
fi

# 3. ids of the committed R files
ids=$T/res/stable-ids.txt
for r in src/main/java/com/example/bazaklimatapro/R.java src/main/java/androidx/viewpager/R.java; do
    awk -v pkg=$APP_PKG '
        /public static final class [a-z_]+ *\{/ { type=$5 }
        /public static int [A-Za-z0-9_]+ *= *0x7f/ && type != "styleable" {
            name=$4; id=$6; sub(/;.*/, "", id)
            if (type == "style") gsub(/_/, ".", name)
            print pkg ":" type "/" name " = " id
        }' "$r"
done | sort -u > $ids

# 4. link
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt2 compile --dir src/main/res -o $T/res/app.zip
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt2 link -o $T/res/resources.apk -I $FRAMEWORK -I $T/res/lstar.apk \
    --manifest src/main/AndroidManifest.xml --auto-add-overlay \
    "${lib_res[@]}" -R $T/res/app.zip \
    --stable-ids $ids --emit-ids $T/res/emitted-ids.txt \
    --java $T/generated-sources/r --extra-packages "$extra" --non-final-ids
rm -f $T/generated-sources/r/com/example/bazaklimatapro/R.java $T/generated-sources/r/androidx/viewpager/R.java

# 5. every pinned resource that exists keeps its committed id
bad=$(awk 'NR==FNR { want[$1]=$3; next } ($1 in want) && want[$1] != $3 { print $1 " " $3 " (committed " want[$1] ")" }' $ids $T/res/emitted-ids.txt)
if [ -n "$bad" ]; then
    echo "resource ids differ from the committed R.java:" >&2
    echo "$bad" >&2
    exit 1
fi

# 6. Robolectric's binary resource mode
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/res/resources.apk
android_custom_package=$APP_PKG
EOF
