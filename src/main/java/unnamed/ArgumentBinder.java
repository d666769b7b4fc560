/*
 * Binds an owner and a list of names into a two-argument callback that, given a client and a task
 * source, asks the client's callbacks for those names and reports back through a NamesCallback
 * tied to the task.
 */
package unnamed;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class ArgumentBinder
    implements ValueConsumer {

    public final BinderOwner owner;
    public final String[] fieldNames;

    public ArgumentBinder(BinderOwner binderowner, String as[])
    {
        super();
        owner = binderowner;
        fieldNames = as;
    }

    /**
     * Both arguments are cast unchecked, so the first must be a CastClientImpl that is also a
     * BaseServiceClient and the second a TaskCompletionSource, or a ClassCastException is thrown.
     */
    @Override
    public final void accept(Object obj, Object obj1)
    {
        BinderOwner binderowner = owner;
        String as[] = fieldNames;
        obj = (CastClientImpl)obj;
        obj1 = (TaskCompletionSource)obj1;
        NamesCallback namescallback = new NamesCallback(binderowner, ((TaskCompletionSource) (obj1)));
        obj = ((BaseServiceClient)obj).getCallbacks();
        ((StatusCallbacks) (obj)).onNamesAvailable(namescallback, as);
    }
    
}
