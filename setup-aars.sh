#!/usr/bin/env bash
# Maven puts no AAR on a class path: copy each AAR the build names, take its classes.jar
# and install it under the classifier "classes", which pom.xml asks for.
set -euo pipefail
work=$(mktemp -d)
repo=$(mvn -q help:evaluate -Dexpression=settings.localRepository -DforceStdout)
for gav in androidx.core:core:1.13.1 androidx.recyclerview:recyclerview:1.3.2 androidx.test:monitor:1.8.0; do
  IFS=: read -r g a v <<<"$gav"
  jar="$repo/${g//.//}/$a/$v/$a-$v-classes.jar"
  [ -f "$jar" ] && continue
  mvn -q dependency:copy -Dartifact="$g:$a:$v:aar" -DoutputDirectory="$work"
  mkdir -p "$work/$a" && (cd "$work/$a" && jar xf "$work/$a-$v.aar" classes.jar)
  mvn -q install:install-file -Dfile="$work/$a/classes.jar" -DgroupId="$g" -DartifactId="$a" \
    -Dversion="$v" -Dclassifier=classes -Dpackaging=jar -DgeneratePom=false
done
rm -rf "$work"
