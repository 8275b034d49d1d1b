#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes into target/classes, and
# compiles the app's and the AARs' resources with aapt into one resource APK with R.java for each;
# makes the TLS key store of the stubs/ sign-in stand-in, which the test JVM trusts (pom.xml argLine).
set -e
t=target; mkdir -p $t/generated-sources/r $t/classes
res=(); pk=()
for a in $t/aars/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res"); pk+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pk[*]}:com.bradalor.hmcttheme5")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$extra" -F $t/resources.ap_
[ -f $t/standin.p12 ] || keytool -genkeypair -keystore $t/standin.p12 -storetype PKCS12 -storepass standin \
  -alias localhost -keyalg RSA -validity 3650 -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.bradalor.account
P
