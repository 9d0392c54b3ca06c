package com.dravaren.sparkpromo;

public final class R {
    private R() {}
}
