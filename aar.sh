#!/usr/bin/env bash
# Unpacks the .aar libraries that maven-dependency-plugin copied into aar/, puts their classes into classes/
# (on javac's and surefire's classpath), and runs Debian's aapt to make R and resources.ap_.
# Runs in target/.
set -euo pipefail
mkdir -p classes generated-sources/r
res=() pkgs=()
for a in aar/*.aar; do
  d=${a%.aar}
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && (cd "$d" && jar xf "../$(basename "$a")")
    [ -f "$d/classes.jar" ] && (cd classes && jar xf "../$d/classes.jar")
    v="$d/res/values/values.xml"
    [ -f "$v" ] && sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$v"
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -J generated-sources/r \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" $([ -d ../src/main/assets ] && echo -A ../src/main/assets) \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_
