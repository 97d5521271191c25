package unnamed;

import java.util.ArrayList;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Gives a parallel time container its end behavior. endsync is limited to first, last, all or
 * media, and defaults to last. getElementsActiveAt decides which children are active at a given
 * time from their begin and end lists. getDuration falls back to the latest end of the children
 * when the base duration is zero.
 */
public abstract class TimedElement extends TimeContainerElement implements ParallelTimeContainer
{
	TimedElement(final ImageNode imageNode)
	{
		super(imageNode);
	}

	public void setEndSync(final String value) throws DOMException
	{
		if (!"first".equals(value) && !"last".equals(value) && !"all".equals(value) && !"media".equals(value))
		{
			throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Unsupported endsync value" + value);
		}
		this.element.setAttribute("endsync", value);
	}

	@Override
	public float getDuration()
	{
		float r = super.getDuration();
		if (r == 0.0f)
		{
			// This falls back to the latest child end, which is -1 when any end is indefinite,
			// when none is enabled or when endsync is not "last".
			r = getLastEndTime();
		}
		return r;
	}

	/**
	 * A child is active when its latest begin time up to the given time is not
	 * followed by an end time up to the given time.
	 */
	@Override
	public NodeList getElementsActiveAt(final float time)
	{
		final ArrayList<Node> l = new ArrayList<Node>();
		final NodeList children = getTimeChildren();
		for (int i = 0, size = children.getLength(); i < size; i++)
		{
			// last starts at 0, so only begin or end times at or after zero are considered.
			double last = 0.0;
			boolean include = false;
			final ImageDelegate child = (ImageDelegate) children.item(i);
			final Indexed b = child.getBegin();
			for (int j = 0, bsize = b.getLength(); j < bsize; j++)
			{
				final Reading t = b.item(j);
				if (t.isEnabled())
				{
					final double begin = t.getWeight() * 1000.0;
					// Begin and end times are in seconds and are multiplied by 1000 before
					// comparing, so time is in milliseconds. For example, with begin 2 s and end 5
					// s, a child is active at 3000 and inactive at 6000.
					if (begin <= time && begin >= last)
					{
						last = begin;
						include = true;
					}
				}
			}
			final Indexed e = child.getEnd();
			for (int j = 0, bsize = e.getLength(); j < bsize; j++)
			{
				final Reading t = e.item(j);
				if (t.isEnabled())
				{
					final double end = t.getWeight() * 1000.0;
					// Ends are checked after begins, so an end equal to the latest begin wins and
					// the child counts as inactive.
					if (end <= time && end >= last)
					{
						last = end;
						include = false;
					}
				}
			}
			if (include)
			{
				l.add((Node) child);
			}
		}
		return new FilteredNodeList(l);
	}

	public String getEndSync()
	{
		String r = this.element.getAttribute("endsync");
		if (r == null || r.length() == 0)
		{
			// A missing or unknown value is written back to the element as "last", so reading the
			// value can change the attribute.
			setEndSync("last");
			r = "last";
		}
		else if (!"first".equals(r) && !"last".equals(r) && !"all".equals(r) && !"media".equals(r))
		{
			setEndSync("last");
			r = "last";
		}
		return r;
	}

	public float getLastEndTime()
	{
		float r = -1.0f;
		if ("last".equals(getEndSync()))
		{
			final NodeList l = getTimeChildren();
			for (int i = 0, size = l.getLength(); i < size; i++)
			{
				final ImageDelegate child = (ImageDelegate) l.item(i);
				final Indexed e = child.getEnd();
				for (int j = 0, esize = e.getLength(); j < esize; j++)
				{
					final Reading t = e.item(j);
					// An indefinite end (code 0) on any child makes the whole result -1, the same
					// value returned when no end is found.
					if (t.getCode() == 0)
					{
						return -1.0f;
					}
					if (t.isEnabled())
					{
						final float d = (float) t.getWeight();
						if (d > r)
						{
							r = d;
						}
					}
				}
			}
		}
		return r;
	}
}
