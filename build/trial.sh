#!/usr/bin/env bash
# Trial: counts what still fails across the whole tree, ignoring the pending lists.
#   build/trial.sh kotlin   kotlinc's errors (mvn compile -Dpending=target/trial-pending; javac runs only once Kotlin compiles)
#   build/trial.sh java     javac alone over every Java file (names declared only in Kotlin show up as missing)
# Errors go to target/trial-<mode>.txt with paths relative to src/main/java.
set -uo pipefail
cd "$(dirname "$0")/.."
mode=${1:-kotlin}
mkdir -p target/trial-pending
if [ "$mode" = kotlin ]; then
  mvn -B compile -Dpending=target/trial-pending > target/trial-raw.txt 2>&1
  grep -E '^\[ERROR\] file://' target/trial-raw.txt | sed -E 's|^\[ERROR\] file://[^ ]*/target/selected-src/||' | sort -u > target/trial-kotlin.txt
else
  mvn -B -q initialize generate-sources -Dpending=target/trial-pending > /dev/null 2>&1
  [ -f target/cp.txt ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt > /dev/null
  find target/selected-src target/generated-sources/aapt -name '*.java' > target/trial-files.txt
  mkdir -p target/trial-classes
  javac -nowarn -Xmaxerrs 100000 -proc:none -d target/trial-classes -cp "target/classes:$(cat target/cp.txt)" @target/trial-files.txt 2>&1 \
    | grep -E '\.java:[0-9]+: error' | sed -E 's|^target/selected-src/||' | sort -u > target/trial-java.txt
fi
echo "$(wc -l < target/trial-$mode.txt) errors in $(cut -d: -f1 target/trial-$mode.txt | sort -u | wc -l) files: target/trial-$mode.txt"
