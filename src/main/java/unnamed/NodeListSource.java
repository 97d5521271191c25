package unnamed;

import org.w3c.dom.NodeList;

/**
 * Extends ImageDelegate with two node-list getters, one taking scale.
 */
public interface NodeListSource extends ImageDelegate {
    /**
     * @param scale scale
     * @return list
     */
    NodeList getNodes(float scale);

    /**
     * @return list
     */
    NodeList getAllNodes();

}
