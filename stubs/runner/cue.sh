#!/usr/bin/env bash
# Stand-in for the CUE appliance: makes the database anew, builds, and starts the console, the two
# services and the servlet in one JVM; or, given a main class and its arguments, runs that one
# instead (RegService, DirService, RemoteLookup, the reply parsers). Settings: CUE_SEED (sysdb seed
# files, ':' apart, default the sample site), CUE_WEB_PORT (servlet port, default 8081), CUE_TRACE
# (trace level, default 15), CUE_LOG (the log, default cue.log), JAVA_OPTS.
set -euo pipefail
cd "$(dirname "$0")/../.."
bash stubs/setup-db.sh >&2
mvn -B -q install -DskipTests >&2
mvn -B -q -pl stubs/runner dependency:build-classpath -Dmdep.outputFile=target/classpath >&2
main=${1:-com.cisco.aesop.host.CueHost}
[ $# -gt 0 ] && shift
exec java -cp "stubs/runner/target/classes:$(cat stubs/runner/target/classpath)" -Dumg.config.dir=common/src/main/config \
  -Dcue.sysdb.seed="${CUE_SEED:-stubs/runner/site.seed}" -Dcue.web.port="${CUE_WEB_PORT:-8081}" \
  -Dcue.trace="${CUE_TRACE:-15}" ${JAVA_OPTS:-} "$main" "$@" 2>>"${CUE_LOG:-cue.log}"
