package androidx.databinding;

/** The mapper the data binding runtime creates; it hands on to the app's own mapper. */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new evtaren.app.DataBinderMapperImpl());
  }
}
