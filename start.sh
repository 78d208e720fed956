#!/usr/bin/env bash
# Starts on this machine what the web service needs and the service itself:
#   ZooKeeper (the server in the zookeeper jar) on $ZK_PORT, data under target/zk-data;
#   the Solr stand-in of stubs/solr (Solr 5.5.5 in SolrCloud mode with its own ZooKeeper, free ports);
#   the service in Jetty (mvn jetty:run) on $APP_PORT, pointed at both through its settings.
# With SERVICE_ONLY=1 it starts just another service node against the running ZooKeeper and Solr
# (their addresses are read from target/run.env). Ctrl-C stops what it started.
set -euo pipefail
cd "$(dirname "$0")"
ZK_PORT=${ZK_PORT:-2181}
APP_PORT=${APP_PORT:-8080}
mkdir -p target
pids=()
# the service first (it unregisters from ZooKeeper as it stops), then ZooKeeper and Solr
trap 'for ((i=${#pids[@]}-1; i>=0; i--)); do kill ${pids[i]} 2>/dev/null && wait ${pids[i]} 2>/dev/null || true; done' EXIT

if [ "${SERVICE_ONLY:-0}" != 1 ]; then
  mvn -q -B compile
  rm -rf target/zk-data   # a fresh ZooKeeper: the stored default search cluster names the Solr of this run
  mvn -q -B exec:java -Dexec.mainClass=org.apache.zookeeper.server.ZooKeeperServerMain \
      -Dexec.args="$ZK_PORT target/zk-data" > target/zookeeper.log 2>&1 &
  pids+=($!)
  mvn -q -B -f stubs/solr/pom.xml compile exec:java -Dexec.args="0 0" > target/solr.log 2>&1 &
  pids+=($!)
  until grep -q 'ZK_HOST=' target/solr.log; do sleep 1; done
  SOLR_ZK=$(sed -n 's/.*ZK_HOST=//p' target/solr.log)
  echo "ZK=localhost:$ZK_PORT SOLR_ZK=$SOLR_ZK" > target/run.env
  echo "ZooKeeper: localhost:$ZK_PORT   Solr: $(sed -n 's/.*SOLR_URL=//p' target/solr.log) (its ZooKeeper $SOLR_ZK)"
fi
. <(sed 's/ /\n/' target/run.env)
echo "Service: http://localhost:$APP_PORT/v1 (log in target/service-$APP_PORT.log)"
mvn -B jetty:run -Djetty.http.port="$APP_PORT" -Dcom.ixsadex.apollo.app.hostname=localhost \
    -Dcom.ixsadex.apollo.app.port="$APP_PORT" -Dcom.ixsadex.apollo.zk.connect="$ZK" \
    -Dcom.ixsadex.apollo.solr.zk.connect="$SOLR_ZK" > "target/service-$APP_PORT.log" 2>&1 &
pids+=($!)
wait
