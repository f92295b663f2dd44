#!/bin/sh
# Builds what Maven can't for this Android library: installs the Capacitor runtime from npm, unpacks
# the androidx and Cordova artifacts that it needs, and Robolectric's androidx.test AARs, into
# target/classes (their POMs don't resolve in Maven), and has aapt make the R classes and the resources file that Robolectric reads.
set -e
cd "$(dirname "$0")"
[ -d node_modules ] || npm install --no-audit --no-fund
T=target/android
[ -f $T/resources.ap_ ] && exit 0
CAP=node_modules/@capacitor/android/capacitor/src/main
LIBS="androidx.activity:activity:1.9.2:aar androidx.annotation:annotation-experimental:1.4.1:aar
androidx.annotation:annotation-jvm:1.8.1 androidx.appcompat:appcompat:1.7.0:aar
androidx.appcompat:appcompat-resources:1.7.0:aar androidx.arch.core:core-common:2.2.0
androidx.arch.core:core-runtime:2.2.0:aar androidx.collection:collection-jvm:1.4.2
androidx.concurrent:concurrent-futures:1.1.0 androidx.coordinatorlayout:coordinatorlayout:1.2.0:aar
androidx.core:core:1.15.0:aar androidx.core:core-ktx:1.15.0:aar androidx.cursoradapter:cursoradapter:1.0.0:aar
androidx.customview:customview:1.0.0:aar androidx.drawerlayout:drawerlayout:1.0.0:aar androidx.emoji2:emoji2:1.3.0:aar
androidx.emoji2:emoji2-views-helper:1.3.0:aar androidx.fragment:fragment:1.8.4:aar
androidx.interpolator:interpolator:1.0.0:aar androidx.lifecycle:lifecycle-common:2.6.2
androidx.lifecycle:lifecycle-livedata:2.6.2:aar androidx.lifecycle:lifecycle-livedata-core:2.6.2:aar
androidx.lifecycle:lifecycle-process:2.6.2:aar androidx.lifecycle:lifecycle-runtime:2.6.2:aar
androidx.lifecycle:lifecycle-viewmodel:2.6.2:aar androidx.lifecycle:lifecycle-viewmodel-savedstate:2.6.2:aar
androidx.loader:loader:1.0.0:aar androidx.profileinstaller:profileinstaller:1.3.1:aar
androidx.resourceinspection:resourceinspection-annotation:1.0.1 androidx.savedstate:savedstate:1.2.1:aar
androidx.startup:startup-runtime:1.1.1:aar androidx.tracing:tracing:1.2.0:aar
androidx.vectordrawable:vectordrawable:1.1.0:aar androidx.vectordrawable:vectordrawable-animated:1.1.0:aar
androidx.versionedparcelable:versionedparcelable:1.1.1:aar androidx.viewpager:viewpager:1.0.0:aar
androidx.webkit:webkit:1.12.1:aar com.google.guava:listenablefuture:1.0 org.apache.cordova:framework:10.1.1:aar
org.jetbrains:annotations:13.0 org.jetbrains.kotlin:kotlin-stdlib:1.9.25
org.jetbrains.kotlinx:kotlinx-coroutines-android:1.6.4 org.jetbrains.kotlinx:kotlinx-coroutines-core-jvm:1.6.4
androidx.test:monitor:1.8.0:aar androidx.test.espresso:espresso-idling-resource:3.7.0:aar"
mkdir -p $T/lib $T/aar $T/gen target/classes target/test-classes/com/android/tools
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>l</groupId><artifactId>l</artifactId><version>1</version><dependencies>'
  printf '%s\n' $LIBS | awk -F: '{ printf "<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version>", $1, $2, $3;
    printf "<type>%s</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>\n", $4 ? $4 : "jar" }'
  echo '</dependencies></project>'
} > $T/pom.xml
mvn -q -B -f $T/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory=lib
RES=
PKGS=com.getcapacitor.android
for f in $T/lib/*; do
  case $f in
    *.aar)
      d=$T/aar/$(basename $f .aar)
      unzip -qo $f -d $d
      unzip -qo $d/classes.jar -d target/classes
      if [ -d $d/res ]; then
        RES="$RES -S $d/res"
        PKGS=$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
      fi;;
    *) unzip -qo $f -d target/classes;;
  esac
done
rm -f target/classes/module-info.class
grep -rl 'android:lStar\|<id name=' $T/aar/*/res | xargs -r sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/'
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S $CAP/res $RES -A $CAP/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/gen --extra-packages $PKGS -F $T/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$CAP/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=ai.posx.capacitor.usbprinter
END
