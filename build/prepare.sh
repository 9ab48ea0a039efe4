#!/usr/bin/env bash
# Build step run by Maven at generate-sources: puts the AARs' classes on the class path,
# makes R with Debian's aapt and the resources file Robolectric loads, and adds androidx.test:monitor's
# classes to the test class path.  Usage: prepare.sh <basedir> <maven local repository>
set -euo pipefail
base=$1 repo=$2
t=$base/target
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/r"
# Stand-in for FirebaseUI Auth, which is not taken: an R class for com.firebase.ui.auth, so the app's
# two reads of com.firebase.ui.auth.R.string.app_name resolve to the app's own app_name
res=() pkgs=com.firebase.ui.auth
# unzip's 11 means the archive held none of the files asked for (an empty classes.jar)
classes() { unzip -qo "$1" -x 'META-INF/*' 'module-info.class' -d "$2" 2>/dev/null || [ $? -eq 11 ]; }
# FirebaseUI's POMs import a BOM that Maven Central does not serve: its AARs are fetched alone
for a in firebase-ui-common firebase-ui-database; do
  (cd /tmp && mvn -q -B dependency:get -Dartifact=com.firebaseui:$a:7.2.0:aar -Dtransitive=false)
done
cp "$repo"/com/firebaseui/firebase-ui-*/7.2.0/*.aar "$t/aars/"
for a in "$t"/aars/*.aar; do
  d=${a%.aar}/
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  for j in "$d"classes.jar "$d"libs/*.jar; do
    if [ -f "$j" ]; then classes "$j" "$t/classes"; fi
  done
  if [ -d "$d"res ]; then res+=(-S "${d}res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)
  if [ -n "$p" ]; then pkgs=$pkgs:$p; fi
done
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res[@]}" -I "$fw" --extra-packages "$pkgs" -F "$t/resources.ap_"
monitor=$(ls "$repo"/androidx/test/monitor/*/monitor-*.aar | tail -1)
unzip -qo "$monitor" classes.jar -d "$t/monitor"
classes "$t/monitor/classes.jar" "$t/test-classes"
