#!/bin/sh
# Puts the classes of the AAR libraries on the class paths and makes R with Debian's aapt.
# $1 = project dir, $2 = build dir (target), $3 = framework-res.apk
set -e
B=$1; T=$2; FW=$3
explode() { # $1 = dir with *.aar, $2 = class output dir
  [ -d "$1" ] || return 0
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    d=${aar%.aar}
    if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
      rm -rf "$d"; mkdir -p "$d"
      unzip -q -o "$aar" -d "$d" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
    fi
    mkdir -p "$2"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$2" -x 'META-INF/*' >/dev/null 2>&1 || true
    done
  done
}
explode "$T/aar-main" "$T/classes"
explode "$T/aar-test" "$T/test-classes"
S=""
for r in "$T"/aar-main/*/res; do
  [ -d "$r" ] && [ -n "$(ls -A "$r")" ] && S="$S -S $r"
done
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M "$B/src/main/AndroidManifest.xml" \
  -S "$B/src/main/res" $S -I "$FW" -F "$T/resources.ap_"
