#!/usr/bin/env bash
# Does what Android's Gradle plugin would for Maven: puts each AAR's classes on the class path and
# compiles the app's and the AARs' resources with Debian's aapt into target/app.ap_ and R.java files.
set -euo pipefail
t=target; x=$t/aar-x
rm -rf $x $t/generated-sources/r; mkdir -p $x $t/classes $t/test-classes $t/generated-sources/r
res=(); pkgs=()
unpack() {
  local d=$x/$(basename "$1" .aar)
  unzip -qo "$1" -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $2; done
  true
}
for a in $t/aar/main/*.aar; do
  unpack $a $t/classes; d=$x/$(basename $a .aar)
  if [ -d $d/res ]; then
    find $d/res -name '*.xml' -path '*values*' -exec sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +
    res+=(-S $d/res)
  fi
  [ -s $d/R.txt ] && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
for a in $t/aar/test/*.aar; do [ -e $t/aar/main/$(basename $a) ] || unpack $a $t/test-classes; done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $(IFS=:; echo "${pkgs[*]}") \
  -J $t/generated-sources/r -F $t/app.ap_
rm $t/generated-sources/r/com/tallevan/app/R.java
