#!/usr/bin/env bash
# Developer's compile check: the Kotlin front end over the staged sources, without Maven, so that several
# people can check at once. `bash build/check.sh` stages what CI builds (build/exclude.txt applied);
# `--all` stages every non-piece file. Prints the error log's path and the errors per folder.
set -u
ROOT=$(cd "$(dirname "$0")/.." && pwd)
M2=$HOME/.m2/repository/org/jetbrains
KV=2.2.21
WORK=$(mktemp -d /tmp/check.XXXXXX)
CP=$ROOT/build/app/target/check-classpath.txt
if [ ! -s "$CP" ]; then
  (cd "$ROOT" && mvn -B -q -o -pl build/app dependency:build-classpath -Dmdep.includeScope=compile -Dmdep.outputFile="$CP" >/dev/null)
fi
python3 "$ROOT/build/stage.py" "$ROOT" "$WORK/src" ${1:-}
# R: aapt over the current res/ when it compiles, else the committed R.java
if ! python3 "$ROOT/build/aapt.py" "$ROOT" "$WORK/t" >"$WORK/aapt.log" 2>&1; then
  cp "$ROOT/src/main/java/com/selderel/termio/R.java" "$WORK/src/com/selderel/termio/R.java"
  echo "aapt failed (see $WORK/aapt.log): using the committed R.java"
else
  cp -r "$WORK/t/generated-sources/r/." "$WORK/src/"
fi
KCP=$(ls $M2/kotlin/kotlin-compiler-embeddable/$KV/*.jar $M2/kotlin/kotlin-stdlib/$KV/*.jar $M2/kotlin/kotlin-script-runtime/$KV/*.jar \
  $M2/kotlin/kotlin-reflect/*/kotlin-reflect-*.jar $M2/kotlin/kotlin-daemon-embeddable/$KV/*.jar $M2/intellij/deps/trove4j/*/*.jar \
  $M2/kotlinx/kotlinx-coroutines-core-jvm/*/*.jar $M2/annotations/13.0/*.jar 2>/dev/null | tr '\n' ':')
exec 9>/tmp/check.lock.$((RANDOM % 2))
flock 9
java -Xmx4g -cp "$KCP" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -no-stdlib -no-reflect -jvm-target 17 \
  -cp "$(cat "$CP")" -d "$WORK/out" \
  -Xplugin=$M2/kotlin/kotlin-compose-compiler-plugin-embeddable/$KV/kotlin-compose-compiler-plugin-embeddable-$KV.jar \
  -Xplugin=$M2/kotlin/kotlin-serialization-compiler-plugin-embeddable/$KV/kotlin-serialization-compiler-plugin-embeddable-$KV.jar \
  -opt-in=androidx.compose.foundation.ExperimentalFoundationApi -opt-in=androidx.compose.material3.ExperimentalMaterial3Api \
  -opt-in=androidx.compose.ui.ExperimentalComposeUiApi -opt-in=kotlinx.coroutines.InternalCoroutinesApi \
  -nowarn "$WORK/src" > "$WORK/errors.log" 2>&1
echo "errors: $(grep -c '^error:\|: error:\|^e: ' "$WORK/errors.log")  log: $WORK/errors.log"
grep -o 'src/com/[a-z/]*/' "$WORK/errors.log" | sed 's#src/##' | sort | uniq -c | sort -rn | head -40
rm -rf "$WORK/out" "$WORK/t"
