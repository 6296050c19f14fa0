package com.obvavik.base.generator;

/**
 * Error IDs for the requirements declared on a generator with {@link Requires} (range 0x01xx),
 * and the check of these requirements against a request.
 */
public enum RequireErrorID implements ErrorID {

  PARAMETER_MISSING(0x0101, "A required parameter is missing.");

  /**
   * The ID as an integer.
   */
  private final int _id;

  /**
   * The message.
   */
  private final String _message;

  RequireErrorID(int id, String message) {
    this._id = id;
    this._message = message;
  }

  @Override
  public int id() {
    return this._id;
  }

  @Override
  public String message() {
    return this._message;
  }

  /**
   * Checks that the request provides everything the generator declares in its {@link Requires}
   * annotation: the database, the group, the member, the URI and the named parameters (neither
   * missing nor empty), in that order.
   *
   * @param generator The generator to check
   * @param req       The request it is about to process
   *
   * @return the error ID of the first requirement that is not met or <code>null</code> if all are met
   */
  public static ErrorID check(Generator generator, GeneratorRequest req) {
    Requires requires = generator.getClass().getAnnotation(Requires.class);
    if (requires == null) return null;
    if (requires.database() && req.getDatabase() == null) return FrameworkErrorID.NO_DATABASE_CONNECTION;
    if (requires.group() && req.getGroup() == null) return FrameworkErrorID.GROUP_NOT_FOUND;
    if (requires.member() && req.getMember() == null) return FrameworkErrorID.MEMBER_NOT_FOUND;
    if (requires.uri() && req.getURI() == null) return FrameworkErrorID.URI_NOT_FOUND;
    for (String name : requires.parameters()) {
      String value = req.getParameter(name);
      if (value == null || value.isEmpty()) return PARAMETER_MISSING;
    }
    return null;
  }

  /**
   * @param id An error ID returned by {@link #check(Generator, GeneratorRequest)}
   *
   * @return <code>true</code> if the error is about an object that could not be found (404)
   *         rather than a bad request (400)
   */
  public static boolean isNotFoundError(int id) {
    return id == FrameworkErrorID.GROUP_NOT_FOUND.id()
        || id == FrameworkErrorID.MEMBER_NOT_FOUND.id()
        || id == FrameworkErrorID.URI_NOT_FOUND.id();
  }

}
