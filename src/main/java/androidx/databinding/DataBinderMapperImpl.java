package androidx.databinding;

/**
 * The mapper DataBindingUtil loads by this name; the data-binding compiler writes it for each app
 * to hand on to the app's own mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.dalrovia.aycontrol.scheduler.DataBinderMapperImpl());
    }
}
