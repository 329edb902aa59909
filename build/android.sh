#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the class paths, resources for aapt)
# and runs aapt v1 to make R for com.selsatec.chat and each library.
# Usage: android.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
unz=$target/aars/unzipped
mkdir -p "$unz" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aapt"

unpack() { # <aar> <classes dir>
  local aar=$1 out=$2 name dir
  name=$(basename "$aar" .aar)
  dir=$unz/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then patch_res "$dir/res"; fi
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  return 0
}

patch_res() { # aapt v1 rejects some newer resource syntax
  local res=$1
  rm -rf "$res"/*-v3[0-9] "$res"/*-v3[0-9]-*
  find "$res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' \
    -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g'
  find "$res" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
}

resdirs=()
packages=()
while IFS= read -r aar; do
  unpack "$aar" "$target/classes"
  dir=$unz/$(basename "$aar" .aar)
  if [ -s "$dir/R.txt" ]; then
    [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done < <(find "$target/aars/main" -name '*.aar' | sort)

if [ -d "$target/aars/test" ]; then
  while IFS= read -r aar; do
    rel=${aar#"$target/aars/test/"}
    [ -f "$target/aars/main/$rel" ] || unpack "$aar" "$target/test-classes"
  done < <(find "$target/aars/test" -name '*.aar' | sort)
fi

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${resdirs[@]}" \
  --custom-package com.selsatec.chat --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/aapt/resources.ap_"
