package flex.messaging.endpoints.amf;

import flex.messaging.io.amf.ActionContext;

import java.io.IOException;
import java.util.List;

/**
 * Base filter for a AMF based endpoint.
 */
public abstract class AsyncAMFFilter
{
    /**
     * Links the members into a doubly linked chain and returns the head. Null or empty input
     * throws IllegalArgumentException. For [A, B, C]: A.next = B, B.prev = A, B.next = C, C.prev =
     * B. A's prev and C's next are left as they were.
     */
    public static AsyncAMFFilter buildChain(AsyncAMFFilter[] members)
    {
        if (members == null || members.length == 0)
            throw new IllegalArgumentException();

        int n = members.length;
        for (int i = 0; i < n; i++)
        {
            if (i > 0)
                members[i].setPrev(members[i - 1]);
            if (i < n - 1)
                members[i].setNext(members[i + 1]);
        }

        return members[0];
    }

    /**
     * Same linking rules as the array form: null or empty lists are rejected and the first element
     * is returned.
     */
    public static AsyncAMFFilter buildChain(List<AsyncAMFFilter> members)
    {
        if (members == null || members.size() == 0)
            throw new IllegalArgumentException();

        int n = members.size();
        for (int i = 0; i < n; i++)
        {
            if (i > 0)
                members.get(i).setPrev(members.get(i - 1));
            if (i < n - 1)
                members.get(i).setNext(members.get(i + 1));
        }

        return members.get(0);
    }

    protected AsyncAMFFilter next;
    protected AsyncAMFFilter prev;

    public AsyncAMFFilter getNext()
    {
        return next;
    }

    public void setNext(AsyncAMFFilter next)
    {
        this.next = next;
    }

    public AsyncAMFFilter getPrev()
    {
        return prev;
    }

    public void setPrev(AsyncAMFFilter prev)
    {
        this.prev = prev;
    }

    /**
     * Takes the AMF input stream and converts it into a <tt>ActionMessage</tt>
     * instance. If the input over throws an exception, responds with the
     * appropriate AMF message.
     * <p>
     * In and out operation operate asynchronously, the ActionContext holds the
     * state of the current request.
     */
    public abstract void in(ActionContext context) throws IOException;

    /**
     * Takes the AMF output stream and converts it into the response byte
     * buffer. If the output over throws an exception, responds with the
     * appropriate AMF message.
     * <p>
     * In and out operation operate asynchronously, the ActionContext holds the
     * state of the current request.
     */
    public abstract void out(ActionContext context);
}
