#!/bin/bash
# Usage: build-res.sh PROJECT_DIR  -- expects target/aar/*.aar (copied by maven-dependency-plugin); links against Debian's framework-res.apk (API 29)
# AARs whose classes still use android.support (vlayout, the sliding-up panel, Picasso) are moved to androidx with jarjar first.
set -euo pipefail
P=${1:-.}; T=$P/target
FW=${AAPT_FRAMEWORK:-/usr/share/android-framework-res/framework-res.apk}
rm -rf $T/aar-x $T/flat $T/generated-sources/r && mkdir -p $T/aar-x $T/flat $T/generated-sources/r $T/classes $T/aapt
PKGS=""; R=""
for a in $T/aar/*.aar; do
  n=$(basename $a .aar); d=$T/aar-x/$n; mkdir -p $d
  unzip -qo $a -d $d 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
  if [[ $n == vlayout-* || $n == library-3.4.0 || $n == picasso-* ]]; then
    java -cp "$(ls $T/jarjar/*.jar | tr '\n' :)" org.pantsbuild.jarjar.Main process $P/tools/jarjar-rules.txt $d/classes.jar $d/jj.jar && mv $d/jj.jar $d/classes.jar
  fi
  for j in $d/classes.jar $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d $T/classes; done
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then
    if grep -rlq '<macro ' $d/res; then echo "macros in $n: need tools/inline_macros.py" >&2; exit 1; fi
    aapt2 compile --dir $d/res -o $T/flat/$n.zip
    R="$R -R $T/flat/$n.zip"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
mkdir -p $T/aar-test-classes
for a in $T/aar-test/*.aar; do [ -f "$a" ] || continue; [ -f $T/aar/$(basename $a) ] && continue; d=$T/aar-x/test-$(basename $a .aar); mkdir -p $d; unzip -qo $a classes.jar -d $d && unzip -qo $d/classes.jar -x 'META-INF/*' -d $T/aar-test-classes; done
aapt2 compile --dir $P/src/main/res -o $T/flat/app.zip
aapt2 link -o $T/aapt/resources.ap_ -I $FW --manifest $P/src/main/AndroidManifest.xml \
  --auto-add-overlay $R -R $T/flat/app.zip --stable-ids $P/src/main/stable-ids.txt \
  --java $T/generated-sources/r --custom-package unnamed --extra-packages ${PKGS#:} 2>&1 | grep -v 'Unknown chunk' || true
test -f $T/aapt/resources.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$(cd $P && pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(cd $T && pwd)/aapt/resources.ap_
android_custom_package=dall.studio.Dall.Player
PROPS
