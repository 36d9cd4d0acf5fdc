package com.tutk.libSLC;

public final class R {
}
