/*
 * Item built from a source XmlDocument and id, both passed to BaseItem.
 */
package unnamed;

public class ResultItem extends BaseItem implements Labeled {
	ResultItem(XmlDocument src,String id) {
		super(src,id);
	}
}
