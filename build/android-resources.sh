#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, compiles the resources with Debian's aapt into R classes and the
# resource apk, and merges the libraries' manifest components, for the compiler and for Robolectric.
set -euo pipefail
T=$1
ROOT=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
X=$T/aar/x
rm -rf "$X" "$T/generated-sources/r" "$T/assets" "$T/r-classes" "$T/aar-libs"
mkdir -p "$X" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/assets" "$T/r-classes" "$T/aar-libs"

res_args=() packages=() providers=""
unpack() { # $1 aar, $2 class output dir
    local name dir
    name=$(basename "$1" .aar) dir=$X/$(basename "$1" .aar)
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [[ -f $jar ]] || continue
        unzip -qq -o "$jar" -d "$2" -x 'META-INF/*' || (( $? == 11 )) # 11: nothing but META-INF
        cp "$jar" "$T/aar-libs/$name-$(basename "$jar")"
    done
}
for aar in "$T"/aar/main/*.aar; do
    unpack "$aar" "$T/classes"
    dir=$X/$(basename "$aar" .aar)
    if [[ -s $dir/R.txt ]]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
    # AndroidX 1.0.0 resources clash with the support library's in aapt; their R classes come from the same names.
    if [[ -d $dir/res && $(basename "$aar") != androidx.* ]]; then res_args+=(-S "$dir/res"); fi
    if [[ -d $dir/assets ]]; then cp -r "$dir/assets/." "$T/assets/"; fi
    providers+=$(awk '/<provider/,/(\/>|<\/provider>)/' "$dir/AndroidManifest.xml")
done
for aar in "$T"/aar/test/*.aar; do
    [[ -f $T/aar/main/$(basename "$aar") ]] || unpack "$aar" "$T/test-classes"
done
if [[ -d $ROOT/src/main/assets ]]; then cp -r "$ROOT/src/main/assets/." "$T/assets/"; fi

package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$ROOT/src/main/AndroidManifest.xml" | head -1)
providers=${providers//\$\{applicationId\}/$package}
awk -v p="$providers" '/<\/application>/ { print p } { print }' "$ROOT/src/main/AndroidManifest.xml" > "$T/AndroidManifest.xml"

extra=$(IFS=:; echo "${packages[*]}")
app_res=()
if [[ -d $ROOT/src/main/res ]]; then app_res=(-S "$ROOT/src/main/res"); fi
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$T/AndroidManifest.xml" -I "$FRAMEWORK" \
    "${app_res[@]}" "${res_args[@]}" -A "$T/assets" --extra-packages "$extra" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"

# A class path for checking single files with javac outside Maven.
javac -nowarn -d "$T/r-classes" $(find "$T/generated-sources/r" -name '*.java')
echo "$(cat "$T/compile-classpath.txt"):$(ls "$T"/aar-libs/*.jar | tr '\n' ':')$T/r-classes" > "$T/helper-cp.txt"
