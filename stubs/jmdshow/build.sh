#!/bin/sh
# Builds the stand-in for the DirectShow capture library (see jmdshow.c) into DIR (default
# target/native). Tests load it with -Djava.library.path=DIR.
set -e
DIR=${1:-target/native}
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$DIR"
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
	-o "$DIR/libjmdshow.so" "$(dirname "$0")/jmdshow.c"
