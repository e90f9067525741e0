#!/bin/bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after dependency:copy-dependencies put every AAR in target/aar.
# 1. unpacks the AARs and extracts their classes.jar (+ libs/*.jar) into target/classes (= compile and test class path)
# 2. rewrites aapt2-only syntax in library res so Debian's aapt (v1, Android 10) accepts it
# 3. compiles app + library resources against the API 29 framework into target/resources.ap_, pinning the app's
#    resources that src/main/res holds to the ids of the hand-written R.java (public.xml generated from it)
# 4. generates one R class per AAR package, and Robolectric's test_config.properties
set -euo pipefail
[ -x /usr/bin/aapt ] && [ -f /usr/share/android-framework-res/framework-res.apk ] ||
  { apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null; }
T=target; X=$T/aarx; GEN=$T/generated-sources/r; APP=com.app.llavedigital
rm -rf $X $GEN; mkdir -p $X $GEN $T/classes $T/test-classes/com/android/tools $T/public/values
fix() { # $1 = an AAR's res dir
  rm -rf $(find $1 -maxdepth 1 -regex '.*-v\(3[0-9]\|[4-9][0-9]\)') # qualifiers -v30..-v99: need a newer framework
  local f; f=$(grep -rl '"@id/' $1 --exclude-dir='values*' || true) # aapt1 rejects forward @id refs
  [ -z "$f" ] || sed -i 's#"@id/#"@+id/#g' $f
  f=$(grep -rlE '<id name=|<attr format="[^"]*" name="android:|%</dimen>|"android:lStar"' $1 || true)
  [ -z "$f" ] || sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<attr format="[^"]*" name="android:#<attr name="android:#g
    s#<dimen name="([^"]*)">([^<]*%)</dimen>#<item name="\1" type="dimen">\2</item>#; /<attr name="android:lStar"/d' $f
  f=$(grep -rl '<macro ' $1 || true); [ -n "$f" ] || return 0 # material >= 1.9: inline <macro> values
  sed -n -E 's#.*<macro name="([^"]*)">([^<]*)</macro>.*#s@\\@macro/\1([\\"<])@\2\\1@g#p' $f > $X/macro.sed
  sed -i '/<macro /d' $f
  f=$(grep -rl '@macro/' $1 || true); [ -z "$f" ] || sed -i -E -f $X/macro.sed $f
}
S=(); P=()
for aar in $T/aar/*.aar; do
  d=$X/$(basename $aar .aar); unzip -qo $aar -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $T/classes; done
  if [ -n "$(ls -A $d/res 2>/dev/null)" ]; then fix $d/res; S+=(-S $d/res); fi
  [ ! -s $d/R.txt ] || P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
for f in src/main/res/*/*; do t=$(basename $(dirname $f)); t=${t%%-*} # "type name" of each resource the project holds
  if [ $t = values ]; then sed -n -E 's/.*<(string-array|string|color|dimen|style)\s+name="([^"]+)".*/\1 \2/p' $f | sed 's/^string-array /array /'
  else n=$(basename $f); echo "$t ${n%%.*}"; fi; done > $X/defined.txt
{ echo '<resources>' # every 0x... int of the hand-written R.java that the project holds becomes <public>; every id is defined
  sed -n -E 's/.*static final class (\w+).*/T \1/p; s/.*static (final )?int (\w+) *= *(0x[0-9a-fA-F]+);.*/I \2 \3/p' \
    src/main/java/${APP//.//}/R.java |
  awk 'NR==FNR{n=$2; gsub(/\./,"_",n); d[$1" "n]=$2; next} $1=="T"{t=$2} $1=="I"{
    if(t=="id") print "<item type=\"id\" name=\""$2"\"/>"; else if(!((t" "$2) in d)) next; else $2=d[t" "$2]
    print "<public type=\""t"\" name=\""$2"\" id=\""$3"\"/>"}' $X/defined.txt -
  echo '</resources>'; } > $T/public/values/public.xml
# first -S wins on conflicts; later ones are overlays that may add resources (--auto-add-overlay)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S $T/public -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $GEN -F $T/resources.ap_
# aapt's R for the app package must not be compiled (the hand-written one is): move it to a base package and make
# each library's R extend it (the JVM resolves static fields through superclasses). android:lStar (API 31) was
# dropped from androidx.core's ColorStateListItem above, so its index aliases app:lStar.
B=$GEN/${APP//.//}; mkdir -p $B/rbase
sed -E "s/^package .*;/package $APP.rbase;/; s/public static final class/public static class/
  s/^(\s*public static final int ColorStateListItem_)lStar = (\w+);/&\1android_lStar = \2;/" $B/R.java > $B/rbase/R.java
rm $B/R.java
for p in "${P[@]}"; do mkdir -p $GEN/${p//.//}; {
  echo "package $p; public final class R {"
  sed -n -E "s/^\s*public static class (\w+) \{/public static final class \1 extends $APP.rbase.R.\1 {}/p" $B/rbase/R.java
  echo "}"; } > $GEN/${p//.//}/R.java; done
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" $APP > $T/test-classes/com/android/tools/test_config.properties
