#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR dependencies onto the class path and has
# Debian's aapt build R and the resource package that Robolectric loads.
# Usage: bash android-resources.sh <build directory>
set -euo pipefail
T=$1
rm -rf "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"
for a in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$a" .aar)"
  [ -f "$d/.done" ] && continue
  rm -rf "$d"; mkdir -p "$d"
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
  done
  touch "$d/.done"
done
# kotlinc 1.7 cannot read the module files of libraries built by Kotlin 2.x: drop those (their classes stay).
for f in "$T"/classes/META-INF/*.kotlin_module; do
  [ "$(od -An -tu1 -j7 -N1 "$f" | tr -d ' ')" -lt 2 ] || rm -f "$f"
done

pkgs=ru.welsavia.sbervs.common
res=()
for d in "$T"/aar/*/; do
  if [ -s "$d/R.txt" ]; then
    pkgs="$pkgs:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
