package com.ixsadex.apollo.service.aggregation;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.AggregatorFunction;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A factory for building AggregatorFunction instances based on a FunctionSpec instance
 * and an AggregationContext.
 */
@AutoBindSingleton
@Singleton
public class AggregatorFunctionFactory {

  private static final Logger LOG = LoggerFactory.getLogger(AggregatorFunctionFactory.class);

  /**
   * Keyed by FunctionSpec.type with exact, case-sensitive matching. One builder may appear under
   * several types.
   */
  Map<String, AggregatorFunctionBuilder> builderMap = new HashMap<String, AggregatorFunctionBuilder>();
  
  @Inject
  public AggregatorFunctionFactory(Set<AggregatorFunctionBuilder> builders) {
    // Map each supported function type to the builder that declares it.
    for (AggregatorFunctionBuilder builder : builders) {
      // A type declared by more than one builder keeps the builder iterated last. Set order is not
      // defined, so the winner is unspecified.
      for (String type : builder.getFunctionTypes()) {
        this.builderMap.put(type, builder);
        LOG.debug("Adding FunctionBuilder for type '{}'", type);
      }
    }
    LOG.info("Initialized {}", this);
  }

  /**
   * Registers the builder for the supplied functionType, overwriting any previously 
   * registered AggregatorFunctionBuilder.
   * 
   * @param functionType the function type the builder handles
   * @param builder the builder to register
   */
  public void registerFunctionBuilder(String functionType, AggregatorFunctionBuilder builder) {
    // Replaces any builder already mapped to this type, including ones added from the injected
    // set.
    builderMap.put(functionType, builder);
  }
  
  /**
   * Builds a AggregatorFunction directly from a FunctionSpec instance.
   * @return AggregatorFunction - Instance of the function based on the FunctionSpec specified.
   * @throws Exception - If FunctionSpec is null, context is null, FunctionSpec does not contain a type, 
   * or if there is no builder for the FunctionSpec's type.
   */
  public AggregatorFunction buildFunction(FunctionSpec spec, AggregationContext context) throws Exception {
    // Checks run in this order, so a null spec is reported before a null context.
    if(spec == null) {
      throw new Exception("Function spec cannot be null.");
    }
    if(spec.type == null) {
      throw new Exception("Function spec type cannot be null.");
    }
    if(context == null) {
      throw new Exception("Function AggregationContext cannot be null.");
    }
    
    AggregatorFunctionBuilder builder = this.builderMap.get(spec.type);
    
    // Unknown types fail here with the whole spec in the message rather than returning null.
    if(builder == null) {
      throw new Exception("Function type '" + spec.type + "' not supported, spec: " + spec);
    } else {
      return builder.buildFunction(spec, context);
    }
  }
}
