package com.sun.media.protocol.detect;
