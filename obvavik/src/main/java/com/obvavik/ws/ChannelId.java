package com.obvavik.ws;

import java.util.Objects;

/**
 * Identifies a channel by its type and the ID of the object it is about, for example the URI ID.
 */
public final class ChannelId {

  private final Channel.Type type;

  private final long id;

  ChannelId(Channel.Type type, long id) {
    this.type = Objects.requireNonNull(type);
    this.id = id;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ChannelId && ((ChannelId)o).type == this.type && ((ChannelId)o).id == this.id;
  }

  @Override
  public int hashCode() {
    return this.type.hashCode() * 31 + Long.hashCode(this.id);
  }

  @Override
  public String toString() {
    return this.type.name().toLowerCase() + ':' + this.id;
  }

}
