#!/usr/bin/env bash
# Unpacks the support library AARs and makes R and the resource package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
rm -rf "$target/aars/unpacked" "$target/generated-sources/r"
mkdir -p "$target/aars/unpacked" "$target/generated-sources/r" "$target/classes" "$target/test-classes"
res_args=()
packages=()
for aar in "$target"/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aars/unpacked/$name"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$target/aars/compile/$name.aar" ]; then
    out="$target/classes"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  else
    out="$target/test-classes"
  fi
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*' || [ $? -eq 11 ]  # 11: only META-INF in it
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -A src/main/assets \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
