#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AAR libraries onto the class path and
# links the app's and the libraries' resources with Debian's aapt into target/resources.ap_ and the
# library R classes. The app's own R.java is committed; the generated copy must agree with it.
set -euo pipefail
target=$1
aar_dir=$target/aar; gen=$target/generated-sources/r
rm -rf "$aar_dir" "$gen"; mkdir -p "$aar_dir" "$gen" "$target/classes" "$target/test-classes"
unpack() { # $1 = folder of .aar files, $2 = classes folder
  [ -d "$1" ] || return 0
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d=$aar_dir/$(basename "$f" .aar); mkdir -p "$d"; unzip -qo "$f" -d "$d"
    # Kotlin finds top-level functions through META-INF/*.kotlin_module, so META-INF stays. unzip
    # answers 11 for a jar that holds nothing but a manifest.
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -qqo "$j" -d "$2" -x 'META-INF/MANIFEST.MF' || [ $? = 11 ]; fi
    done
    if [ "$2" = "$target/classes" ]; then echo "$d" >> "$aar_dir/main.list"; fi
  done
}
unpack "$target/aars" "$target/classes"
unpack "$target/test-aars" "$target/test-classes"
args=(); packages=()
while read -r d; do
  [ -d "$d/res" ] || continue
  # aapt 1 does not know <id name=".."/> nor the API 31 attribute android:lStar.
  find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
  args+=(-S "$d/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done < "$aar_dir/main.list"
extra=$(IFS=:; echo "${packages[*]}")
# The framework-res here is API 29: service types newer than that are left out of aapt's copy.
mkdir -p "$target/aapt"; sed -E 's/ android:foregroundServiceType="(microphone|specialUse)"//' src/main/AndroidManifest.xml > "$target/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$target/aapt/AndroidManifest.xml" -A src/main/assets -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" --extra-packages "$extra" \
  -F "$target/resources.ap_"
# The committed R.java is compiled; check that aapt gave every app resource the same id.
for pair in $(sed -n 's/.*public static int \([a-z_A-Z0-9]*\) = \([0-9]*\);.*/\1=\2/p' src/main/java/com/ixdalio/R.java); do
  name=${pair%=*}; id=$(printf '0x%08x' "${pair#*=}")
  grep -q "int $name=$id;" "$gen/com/ixdalio/R.java" || { echo "resource $name is not $id"; exit 1; }
done
rm "$gen/com/ixdalio/R.java"
