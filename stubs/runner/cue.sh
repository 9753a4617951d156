#!/usr/bin/env bash
# Stand-in for the CUE appliance: makes the database anew, builds, and starts the console, the two
# services and the servlet in one JVM. Settings: CUE_SEED (sysdb seed, default the sample site),
# CUE_WEB_PORT (servlet port, default 8081), CUE_LOG (the log, default cue.log).
set -euo pipefail
cd "$(dirname "$0")/../.."
bash stubs/setup-db.sh >&2
mvn -B -q install -DskipTests >&2
mvn -B -q -pl stubs/runner dependency:build-classpath -Dmdep.outputFile=target/classpath >&2
exec java -cp "stubs/runner/target/classes:$(cat stubs/runner/target/classpath)" -Dumg.config.dir=002_common/src/main/config \
  -Dcue.sysdb.seed="${CUE_SEED:-stubs/runner/site.seed}" -Dcue.web.port="${CUE_WEB_PORT:-8081}" \
  com.cisco.aesop.host.CueHost 2>>"${CUE_LOG:-cue.log}"
