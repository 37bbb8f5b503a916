package net.sf.solvalio.util.props;

/**
 * Facility for easy typesafe props access
 * <p/>
 */
public interface BbxPropertyConfig {

}
