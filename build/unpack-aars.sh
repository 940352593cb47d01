#!/usr/bin/env bash
# Unzips each AAR in $1 into $1/<name>/ and merges the classes of all AARs and support jars
# into $1/support.jar (compile class path) and androidx.test's into $1/test-support.jar.
set -euo pipefail
dir=$1
cd "$dir"
rm -rf classes test-classes && mkdir -p classes test-classes
for aar in *.aar; do
  name=${aar%.aar}
  rm -rf "$name" && mkdir "$name" && (cd "$name" && unzip -qo "../$aar")
  target=classes; [ "$name" = androidx.test.monitor ] && target=test-classes
  [ -f "$name/classes.jar" ] && (cd $target && unzip -qo "../$name/classes.jar")
  for j in "$name"/libs/*.jar; do [ -f "$j" ] && (cd $target && unzip -qo "../$j"); done
done
for jar in *.jar; do
  case $jar in support.jar|test-support.jar) continue;; esac
  (cd classes && unzip -qo "../$jar" -x 'META-INF/*')
done
rm -rf classes/META-INF test-classes/META-INF
jar cf support.jar -C classes . && jar cf test-support.jar -C test-classes .
