#!/usr/bin/env bash
# Maven puts no AAR on a class path: copy each AAR the build names, take its classes.jar
# and install it under the classifier "classes", which pom.xml asks for.
# Their code reads the R classes that an app build generates: as it would, give each symbol of their R.txt
# a non-final id in the app's 0x7f space (styleable arrays hold those ids, sorted), write that R into
# each AAR's package and install it as recyclerview's classifier "R".
set -euo pipefail
work=$(mktemp -d)
repo=$(mvn -q help:evaluate -Dexpression=settings.localRepository -DforceStdout | sed "s/\x1b\[[0-9;]*m//g")
rjar="$repo/androidx/recyclerview/recyclerview/1.3.2/recyclerview-1.3.2-R.jar"
for gav in androidx.core:core:1.13.1 androidx.recyclerview:recyclerview:1.3.2 androidx.test:monitor:1.8.0 \
    androidx.customview:customview-poolingcontainer:1.0.0; do
  IFS=: read -r g a v <<<"$gav"
  jar="$repo/${g//.//}/$a/$v/$a-$v-classes.jar"
  [ -f "$jar" ] && [ -f "$rjar" ] && continue
  mvn -q dependency:copy -Dartifact="$g:$a:$v:aar" -DoutputDirectory="$work"
  mkdir -p "$work/$a" && (cd "$work/$a" && jar xf "$work/$a-$v.aar" classes.jar R.txt AndroidManifest.xml)
  [ -f "$jar" ] || mvn -q install:install-file -Dfile="$work/$a/classes.jar" -DgroupId="$g" -DartifactId="$a" \
    -Dversion="$v" -Dclassifier=classes -Dpackaging=jar -DgeneratePom=false
done
if [ ! -f "$rjar" ]; then
  r=$(cat "$work"/*/R.txt | LC_ALL=C sort -u | awk '
    $2 == "styleable" { if ($1 == "int") at[$3] = $4; else arr[$3] = $0; next }
    { if ($2 != t) { c = c (t ? "  }\n" : "") "  public static final class " $2 " {\n"; t = $2; n++; e = 0 }
      id[t, $3] = sprintf("0x7f%02x%04x", n, e++); c = c "    public static int " $3 " = " id[t, $3] ";\n" }
    END { c = c (t ? "  }\n" : "") "  public static final class styleable {\n"
      for (p in arr) { split(arr[p], f, /[{}, ]+/); k = 0
        for (s in at) if (index(s, p "_") == 1) {
          v = f[4 + at[s]]; if (v == "0x0") v = id["attr", substr(s, length(p) + 2)]
          for (j = k++; j > 0 && sprintf("%10s", w[j - 1]) > sprintf("%10s", v); j--) { w[j] = w[j - 1]; nm[j] = nm[j - 1] }
          w[j] = v; nm[j] = s }
        l = ""; for (j = 0; j < k; j++) { l = l (j ? ", " : "") w[j]; c = c "    public static int " nm[j] " = " j ";\n" }
        c = c "    public static final int[] " p " = { " l " };\n" }
      printf "%s  }\n", c }')
  for p in $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work"/*/AndroidManifest.xml); do
    mkdir -p "$work/src/${p//.//}" && printf 'package %s;\n\npublic final class R {\n%s}\n' "$p" "$r" >"$work/src/${p//.//}/R.java"
  done
  javac -d "$work/R" $(find "$work/src" -name R.java) && jar cf "$work/R.jar" -C "$work/R" .
  mvn -q install:install-file -Dfile="$work/R.jar" -DgroupId=androidx.recyclerview -DartifactId=recyclerview \
    -Dversion=1.3.2 -Dclassifier=R -Dpackaging=jar -DgeneratePom=false
fi
rm -rf "$work"
