#!/bin/sh
# Android build steps Maven has no plugin for; run by exec-maven-plugin in generate-sources.
#   1. copy android-deps.txt (no transitives) and unpack it: jars and the AARs' classes.jar
#      into target/classes (main) or target/test-classes (test)
#   2. aapt v1: app res + the AARs' res -> target/android/resources.ap_ and the AndroidX R.java
#   3. gcc: stubs/anantrans_jni.c -> target/native/libanantrans_jni.so
#   4. test_config.properties for Robolectric
# usage: build-android.sh BASEDIR BUILD_DIR JAVA_HOME "MVN [ARGS]"
set -eu
B=$1 T=$2 JH=$3 MVN=$4
FW=/usr/share/android-framework-res/framework-res.apk
A=$T/aar
X=$A/exploded
AND=$T/android
GEN=$T/generated-sources/aapt
mkdir -p "$T/classes" "$T/test-classes" "$AND/assets" "$T/native"
rm -rf "$X" "$GEN"; mkdir -p "$X" "$GEN"

# ---- 1. dependencies ---------------------------------------------------------
RES_ARGS=""
PKGS=""
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>0</version><dependencies>'
    awk -v scope=$scope '$1 == scope { split($2, c, ":"); print "<dependency><groupId>"c[1]"</groupId><artifactId>"c[2]"</artifactId><version>"c[3]"</version><type>"c[4]"</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>" }' "$B/android-deps.txt"
    echo '</dependencies></project>'; } > "$A-$scope.xml"
  rm -rf "${A:?}/$scope"
  # shellcheck disable=SC2086
  $MVN -f "$A-$scope.xml" dependency:copy-dependencies -Dmdep.prependGroupId=true -DoutputDirectory="$A/$scope"
  for f in "$A/$scope"/*.jar; do
    unzip -q -o "$f" -d "$out"
  done
  for f in "$A/$scope"/*.aar; do
    d=$X/$(basename "$f" .aar)
    unzip -q -o "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$out"; done
    # only main AARs take part in the app's resource table
    if [ $scope = main ] && [ -s "$d/R.txt" ]; then
      PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)"
      [ -d "$d/res" ] && RES_ARGS="$RES_ARGS -S $d/res"
    fi
  done
  # the jars' Java-module descriptors do not belong on a plain class path
  rm -rf "$out/module-info.class" "$out/META-INF/versions"
done
# aapt v1 does not know aapt2's <id name="x"/> shorthand
for v in "$X"/*/res/values*/values*.xml; do
  sed -i -e 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g' "$v"
done

# Framework attrs newer than the API-29 framework-res.apk (androidx.core's android:lStar, the
# API-31+ manifest attrs), in a small "android" package built with aapt -x; SDK-35 ids.
FX=$AND/fw-ext
rm -rf "$FX"; mkdir -p "$FX/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$FX/AndroidManifest.xml"
cat > "$FX/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <attr name="dataExtractionRules" format="reference"/>
  <attr name="localeConfig" format="reference"/>
  <attr name="enableOnBackInvokedCallback" format="boolean"/>
  <public type="attr" name="dataExtractionRules" id="0x0101063e"/>
  <public type="attr" name="lStar" id="0x01010647"/>
  <public type="attr" name="localeConfig" id="0x0101065b"/>
  <public type="attr" name="enableOnBackInvokedCallback" id="0x0101066c"/>
</resources>
XML
aapt package -f -x -M "$FX/AndroidManifest.xml" -S "$FX/res" -F "$FX.apk"

# ---- 2. aapt v1 --------------------------------------------------------------
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay --no-version-vectors 2> "$AND/aapt.log" \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" $RES_ARGS \
  -I "$FW" -I "$FX.apk" -J "$GEN" --extra-packages "${PKGS#:}" \
  -F "$AND/resources.ap_" || { cat "$AND/aapt.log" >&2; exit 1; }
# fw-ext ids lie beyond the API-29 attr table, so aapt warns on every use: hide those
grep -v -e 'is beyond type entryCount' -e 'is larger than entry count' -e 'entry count inconsistent' \
  -e 'Package not found for resource #0101' -e '^ *$' "$AND/aapt.log" >&2 || true
# the app keeps its own R.java, whose ids res/values/public.xml pins
rm -f "$GEN/com/meldator/anantrans/R.java"
cp "$B/src/main/AndroidManifest.xml" "$AND/AndroidManifest.xml"

# ---- 3. native stand-in ------------------------------------------------------
"${CC:-gcc}" -shared -fPIC -O2 -Wall -I"$JH/include" -I"$JH/include/linux" \
  -o "$T/native/libanantrans_jni.so" "$B/stubs/anantrans_jni.c"

# ---- 4. Robolectric test config ----------------------------------------------
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$AND/AndroidManifest.xml
android_resource_apk=$AND/resources.ap_
android_merged_assets=$AND/assets
android_custom_package=com.meldator.anantrans
EOF
