package com.torneno.ps.xmlfo.expr;

import com.torneno.ps.xmlfo.util.XmlFoUtil;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.expression.annotations.AppianScriptingFunctionsCategory;
import com.torneno.suiteapi.expression.annotations.Function;
import com.torneno.suiteapi.expression.annotations.Parameter;

import org.apache.log4j.Logger;

@AppianScriptingFunctionsCategory
public class TransformXSL {
	
	private static final Logger LOG = Logger.getLogger(TransformXSL.class);

	/**
	 * Applies the XSL given as a string to the source XML string. Any failure is logged and
	 * rethrown as AppianException, so the expression fails instead of returning a result.
	 */
	@Function
	public String xslTransform(ServiceContext sc
			, @Parameter(required=true) String sourceXml
			, @Parameter(required=true) String xslTransform) throws AppianException {
		try {
			return XmlFoUtil.transform(sourceXml, xslTransform);
		} catch (Exception e) {
			LOG.error("There was an error transforming XML string", e);
			throw new AppianException(e);
		}
	}
}
