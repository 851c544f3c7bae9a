#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpack each resolved AAR, put its classes beside ours
# (test-only AARs beside the tests) and let aapt make R from our resources and theirs.
set -euo pipefail
T=target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/aapt"
main=$(tr ':' '\n' < "$T/aars-main.txt" | grep . || true)
all=$(tr ':' '\n' < "$T/aars-test.txt" | grep . || true)
n=0; res=(); pkgs=()
for aar in $all; do
  n=$((n + 1)); d="$T/aar/$n"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  if grep -qxF "$aar" <<< "$main"; then dest="$T/classes"; else dest="$T/test-classes"; fi
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest" -x 'META-INF/*'; fi
  done
  if [ "$dest" = "$T/classes" ]; then
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/aapt/resources.ap_"
