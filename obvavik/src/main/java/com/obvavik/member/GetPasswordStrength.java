/*
 * Scores a submitted password and writes its strength level and numeric score as a
 * "password-meter" object in JSON or XML. The Requires annotation makes member-password a required
 * parameter, and the permission check lets callers reach process without any rights. process reads
 * the password, builds a meter from the shared password configuration in SecurityUtils, and asks
 * that same configuration to turn the score into a level name.
 */
package com.obvavik.member;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;

import java.io.IOException;

import org.obvavik.smith.PasswordConfig;
import org.obvavik.smith.PasswordMeter;

/**
 *
 * Determine the password strength metrics
 */
@Output(types = { OutputType.JSON, OutputType.XML })
@Requires(database=true, parameters="member-password")
@PublicAPI
public final class GetPasswordStrength implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new NoCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    // The empty-string default means the meter gets "" rather than null if the parameter is
    // absent.
    String password = req.getParameter(StandardParameters.member_password, "");

    PasswordConfig config = SecurityUtils.getPasswordConfig();
    PasswordMeter meter = new PasswordMeter(config);
    int score = meter.score(password);
    // The level comes from the same configuration that built the meter, so the level always
    // matches the score it was scored against.
    String level = config.getLevel(score);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("password-meter");
    out.field("level", level);
    out.field("score", score);
    out.endObject();
    out.flush();
  }
}
