#!/bin/sh
# Builds the COBOL runtime stand-in (de.bravania.stubs.cobol.DMSDummy, com.iscobol.invoke.Isrun) as DMSDummy.jar
# and places it where the client looks for it in the sample DMS base folder stubs/dms:
#   stubs/dms/DMSDummy.jar      development mode on Linux: java -jar DMSDummy.jar <cobFile> ARGS
#   stubs/dms/lib/DMSDummy.jar  isCOBOL: java com.iscobol.invoke.Isrun ... with CLASSPATH lib/*:program
set -e
cd "$(dirname "$0")"
out=$(mktemp -d)
javac -d "$out/classes" java/de/bravania/stubs/cobol/DMSDummy.java java/com/iscobol/invoke/Isrun.java
printf 'Main-Class: de.bravania.stubs.cobol.DMSDummy\n' > "$out/manifest"
jar cfm dms/DMSDummy.jar "$out/manifest" -C "$out/classes" .
cp dms/DMSDummy.jar dms/lib/DMSDummy.jar
rm -rf "$out"
echo "DMSDummy.jar -> stubs/dms/ and stubs/dms/lib/"
