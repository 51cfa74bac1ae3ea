package com.velvazo.shoujitong;

public final class R {
  private R() {}
}
