package com.obvavik.system;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.generator.StatisticsCollector;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;

import java.io.IOException;

/**
 * Lists all the individual usage statistics for generators.
 *
 * <p>Once gathered, the statistics only reset when using reset=true as request parameter or when
 * the server restarts.
 *
 */
@Output(types = { OutputType.XML, OutputType.JSON })
public final class GetGeneratorStatistics implements Generator, SingleCheck {

  /**
   * Only authorised users can do this.
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // Unlike the other system generators, the check is given the servlet request.
    return new AdminSystemCheck(req.getHttpServletRequest());
  }

  /**
   * @throws IOException if any error occurs while processing the output
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    final StatisticsCollector collector = StatisticsCollector.getInstance();
    // Only the exact value "true" resets the statistics, and the reset happens before writing, so
    // the response shows the cleared collector.
    if ("true".equals(req.getParameter(StandardParameters.reset, "false"))) {
      collector.clear();
    }
    final UniversalPrinter out = res.getUniversalWriter();
    out.write(collector);
    out.flush();
  }

}
