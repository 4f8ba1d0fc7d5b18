#!/usr/bin/env bash
# Unpacks the AARs' classes onto the class paths and makes R with Debian's aapt (see README).
set -euo pipefail
target=$1 gen=$2
cd "$(dirname "$0")/.."
rm -rf "$target/aar-x" && mkdir -p "$target/aar-x" "$target/classes" "$target/test-classes" "$gen"
res=() pkgs=()
for aar in "$target"/aars/test/*.aar; do
  name=$(basename "$aar" .aar) dir="$target/aar-x/$name"
  mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  if [ -f "$target/aars/main/$name.aar" ]; then out="$target/classes"; else out="$target/test-classes"; fi
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$j" ] && (cd "$out" && jar xf "$j"); done
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"); fi
done
rm -rf "$target/classes/META-INF" "$target/test-classes/META-INF"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
  -F "$target/resources.apk" --extra-packages "$extra"
