/*
 * Supplies the two inputs that the AutoLoadingModule base class scans with: classes annotated
 * @FunctionName, bound as AggregatorFunctionBuilder.
 */
package com.ixsadex.apollo.service.aggregation;

import com.google.inject.TypeLiteral;
import com.ixsadex.apollo.service.AutoLoadingModule;
import com.ixsadex.apollo.service.aggregation.functions.FunctionName;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collection;

@AutoBindSingleton
public class AggregatorFunctionLoadingModule extends AutoLoadingModule {

  @Override
  protected Collection<Class<? extends Annotation>> getAnnotationsToScanFor() {
    Collection<Class<? extends Annotation>> annotations = new ArrayList<Class<? extends Annotation>>();
    annotations.add(FunctionName.class);
    return annotations;
  }

  @Override
  protected TypeLiteral<?> getBaseClass() {
    // The anonymous subclass keeps the generic type available at runtime.
    return new TypeLiteral<AggregatorFunctionBuilder>(){};
  }
}
