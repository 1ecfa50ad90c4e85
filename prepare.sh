#!/bin/sh
# Run by Maven (exec-maven-plugin, generate-sources) in the project's base dir, after
# maven-dependency-plugin copied every AAR, transitive ones too, to target/aar/<scope>/<groupId>.<artifactId>.aar.
# Needs Debian's aapt and android-framework-res (apt-get install -y aapt android-framework-res).
set -e
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r

# 0. The sources that build: src/main/java and stubs/java, less the files listed in build-excluded.txt (one path a line,
#    relative to src/main/java or stubs/java), copied to target/src, which the pom compiles.
rm -rf $T/src && mkdir -p $T/src && cp -r src/main/java/. $T/src/
if [ -d stubs/java ]; then cp -r stubs/java/. $T/src/; fi
if [ -f build-excluded.txt ]; then sed -e '/^#/d' -e '/^$/d' -e "s|^|$T/src/|" build-excluded.txt | xargs rm -f; fi

# 1. AAR code onto the class path: classes.jar (and libs/*.jar) of main AARs into target/classes,
#    of test-scope AARs (androidx.test:monitor, espresso-idling-resource) into target/test-classes.
for a in $T/aar/*/*.aar; do
  d=${a%.aar}
  unzip -qo "$a" -d "$d"
  case $a in $T/aar/test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $out; fi
  done
done

# 2. Resources: the app's res first (it wins), then each main AAR's res; R.java for the app's package
#    and for every library package that has resources (android.support.v7.appcompat.R, ...).
ARGS=""; PKGS=""
if [ -d src/main/res ]; then ARGS="-S src/main/res"; fi
if [ -d src/main/assets ]; then ARGS="$ARGS -A src/main/assets"; fi
for d in $T/aar/*/*/; do
  case $d in $T/aar/test/*) continue ;; esac
  if [ -d "$d"res ]; then ARGS="$ARGS -S ${d}res"; fi
  if [ -s "$d"R.txt ]; then
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml)"
  fi
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml $ARGS \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${PKGS#:}:org.IxroRen" \
  -J $T/generated-sources/r -F $T/resources.ap_
