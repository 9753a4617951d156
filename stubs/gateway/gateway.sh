#!/usr/bin/env bash
# Stand-in for a messaging gateway (UMG): builds and starts it on 127.0.0.1. Settings as arguments
# key=value (see standin.gateway.Gateway): http.port=8080 smtp.port=2525 user= password=
# expiration=60 default-route=yes block= data= mail=gateway-mail
set -euo pipefail
cd "$(dirname "$0")/../.."
mvn -B -q -pl stubs/gateway install dependency:build-classpath -Dmdep.outputFile=target/classpath >&2
exec java -cp "stubs/gateway/target/classes:$(cat stubs/gateway/target/classpath)" standin.gateway.Gateway "$@"
